/*
 * Edits, for one fair number, the BEST_RTO, MAX_RTO and MIN_RTO values kept per participant group,
 * product category, gender, spec scope and spec, reading and saving them through the SalesFair
 * remote stub. The fair number is set either by bindParent, from a master row, or by showByNumber,
 * from a remote lookup, and it scopes the participant-group, list and flush calls. prepareData
 * fetches lookup record sets that prepared loads into the pick-list data sets; prepared then
 * configures the grouped tree view and applies the factor parameter that shows or hides the
 * category and gender columns. Column listeners keep the name columns in step with the ids, reject
 * specs outside the chosen scope and total BEST_RTO per group of rows, leaving a flag that
 * beforeSave turns into an error. A toolbar check box switches the table between the flat data set
 * and the tree data set built over it, and the checked and closed flags decide in checkPrivileges
 * whether rows may be changed.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;

/**
 * Works through inherited members (dataSet, listTable, mainToolBar, titlePanel, filterTree,
 * tdDataSet, keyColumns and the can* flags) and fills in the frame's hooks: prepareData and
 * prepared for setup, listEntity and flushEntity for remote I/O, and validateData,
 * checkPrivileges, beforeRefresh and beforeSave for checks.
 */
public class SalesFairSpecPercentageFrame extends SingleDataSetFrame {

    private JTextField tfrNameField;

    private JLabel tfrNameLabel;

    /**
     * Shows the fair number; double-clicking it opens that fair through TfrNumFieldMouseListener.
     */
    private JTextField tfrNumField;

    private JLabel tfrNumLabel;

    /**
     * Chooses between flat and tree view; the SPEC_ID listener also reads it to decide whether to
     * cancel a rejected edit.
     */
    private JCheckBox spreadCheckBox;

    /**
     * The five lookup sets back the pick lists declared in jbInit and stay empty until prepared
     * loads them.
     */
    private StorageDataSet participantGroupSet;

    private StorageDataSet productCategorySet;

    private StorageDataSet genderSet;

    /**
     * Also supplies the SPEC_GRP_ID of each scope, which prepared uses as the table's header group
     * column.
     */
    private StorageDataSet specScopeSet;

    private StorageDataSet specSet;

    /**
     * Tree view built over dataSet; prepared configures it and the check box listener swaps it
     * into listTable.
     */
    private TdDataSet treeDataSet;

    /**
     * Hands the record picked in the PROD_CAT_ID custom editor to the column's change listener,
     * which uses it only when its id equals the new value and then resets it to null.
     */
    private Record selectedProductCategory = null;

    /**
     * Copied from the fair by bindParent or showByNumber; checkPrivileges combines it with closed
     * and updatableDataParam.
     */
    private boolean checked = false;

    private boolean closed = false;

    /**
     * A ';'-separated parameter read in the constructor; when it lists TFR_SPCT, a checked fair
     * that is not closed stays editable.
     */
    private String updatableDataParam;

    /**
     * Key for every SalesFair call made here; bindParent or showByNumber must set it before those
     * calls run.
     */
    private String fairNumber;

    /**
     * Set when a factor is exactly PROD_CAT_ID.
     */
    private boolean hasProdCatIdOption = false;

    /**
     * Set by a factor of the form PROD_CAT_ID@<length>; it also makes the custom editor cut ids to
     * prodCatIdLength characters.
     */
    private boolean prodCatIdCaptioned = false;

    /**
     * True when either category flag is set. It shows the category columns; when false, new rows
     * and refresh filters use "*" for PROD_CAT_ID.
     */
    private boolean prodCatEnabled = false;

    /**
     * Set by the BEST_RTO listener when a group's total goes above 1; beforeSave refuses to save
     * while it is true.
     */
    private boolean bestRtoOverflow = false;

    /**
     * Number of leading id characters kept in captioned mode; it stays 0 until a PROD_CAT_ID@
     * factor is parsed.
     */
    private int prodCatIdLength = 0;

    /**
     * Raw factor parameter; prepareData reads it and applyFactors splits it.
     */
    private String specPercentageFactors;

    /**
     * Parsed factors, appended to by applyFactors; beforeRefresh, the edit listener and
     * applyFactors check it for GENDER.
     */
    private ArrayList<String> factorList = new ArrayList<>();

    /**
     * Shared list of open frames given to bindParent; this frame adds itself there and the close
     * listener removes it.
     */
    private ArrayList<JInternalFrame> parentFrames;

    /**
     * Bundle named Res in this package; it supplies MSG_SPEC_NOT_FOUND_IN_SCOPE for the scope and
     * spec checks.
     */
    private static ResourceBundle resources
            = ResourceBundle.getBundle(SalesFairSpecPercentageFrame.class.
                                       getPackage().getName() + ".Res");

    public SalesFairSpecPercentageFrame() {
        setBounds(0, 0, 500, 375);

        // A failure while building the columns or widgets is only printed, and construction goes
        // on.
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Read once, at construction; checkPrivileges splits it on ';'.
        this.updatableDataParam = SysParameterHelper.getValue(
                "CHECKED_TRADE_FAIR_UPDATABLE_DATA");
        // On close the frame leaves the parentFrames list; the list is still null when the frame
        // was opened through showByNumber, which is why it is checked first.
        this.addInternalFrameListener(
            new javax.swing.event.InternalFrameAdapter() {
                public void internalFrameClosed(InternalFrameEvent e) {
                    super.internalFrameClosed(e);
                    if (SalesFairSpecPercentageFrame.this.parentFrames != null) {
                        SalesFairSpecPercentageFrame.this.parentFrames.remove(
                            SalesFairSpecPercentageFrame.this);
                    }
                }
            });
        pack();
        // Marks the fair-number label as a hyperlink; the double-click that opens the fair is
        // handled on tfrNumField.
        UIHelper.enableHyperlink(tfrNumLabel, true);
    }

    private void jbInit() throws Exception {
        // The lookup sets start empty here and are only filled in prepared, so the pick lists have
        // no choices before then.
        this.participantGroupSet = new StorageDataSet();
        this.productCategorySet = new StorageDataSet();
        this.genderSet = new StorageDataSet();
        this.specScopeSet = new StorageDataSet();
        this.specSet = new StorageDataSet();
        this.treeDataSet = new TdDataSet();

        // Hidden participant-group number, filled by column2's pick list.
        com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
        column1.setModel("TFR_SPCT.SPCT_PGP_NUM");
        column1.setVisible(0);
        com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
        // Picking a row of participantGroupSet copies its PGP_NUM into SPCT_PGP_NUM and displays
        // PGP_NAME.
        column2.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.participantGroupSet, new String[] {"PGP_NUM"},
                new String[] {"PGP_NAME"}, new String[] {"SPCT_PGP_NUM"},
                "PGP_NAME", true));
        column2.setModel("TFR_SPCT_PGP.SPCT_PGP_NAME");
        column2.setHeaderForeground(java.awt.SystemColor.activeCaption);
        com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
        // Category id, entered through the custom editor (the category picker) and checked by a
        // change listener that also fills PROD_CAT_NAME; it stays hidden until applyFactors turns
        // categories on.
        column3.setModel("TFR_SPCT.PROD_CAT_ID");
        column3.setCustomEditable(true);
        column3.addColumnCustomEditListener(
                new DataSetProdCatIdColumnCustomEditListener());
        column3.addColumnChangeListener(
                new DataSetProdCatIdColumnChangeListener());
        column3.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column3.setVisible(0);
        com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
        column4.setModel("PROD_CAT.PROD_CAT_NAME");
        // Read-only name, looked up from productCategorySet by PROD_CAT_ID.
        column4.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.productCategorySet, new String[] {"PROD_CAT_ID"},
                new String[] {"PROD_CAT_NAME"}, new String[] {"PROD_CAT_ID"},
                "PROD_CAT_NAME", true));
        column4.setEditable(false);
        column4.setVisible(0);
        com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
        // Hidden gender code; GENDER_DESC (column6) is its pick list, which applyFactors shows
        // only when GENDER is a factor.
        column5.setModel("TFR_SPCT.GENDER");
        column5.setVisible(0);
        com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
        column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.genderSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"GENDER"},
                "DESCRIPTION", true));
        column6.setModel("SYS_CODE_DESC.GENDER_DESC");
        column6.setHeaderForeground(java.awt.SystemColor.activeCaption);
        column6.setVisible(0);
        com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
        // Spec scope id; its listener clears the scope name and group when the value is empty, and
        // rejects a scope that does not contain the row's spec.
        column7.setModel("TFR_SPCT.SPEC_SCP_ID");
        column7.setVisible(0);
        column7.addColumnChangeListener(
                new DataSetSpecScpIdColumnChangeListener());
        com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
        column8.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specScopeSet, new String[] {"SPEC_SCP_ID"},
                new String[] {"SPEC_SCP_NAME"}, new String[] {"SPEC_SCP_ID"},
                "SPEC_SCP_NAME", true));
        column8.setModel("SPEC_SCP.SPEC_SCP_NAME");
        column8.setHeaderForeground(java.awt.SystemColor.activeCaption);
        com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
        // Spec group of the chosen scope, taken from specScopeSet; prepared makes it the header
        // group column of the table.
        column9.setModel("PROD_CLS.SPEC_GRP_ID");
        column9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specScopeSet, new String[] {"SPEC_SCP_ID"},
                new String[] {"SPEC_GRP_ID"}, new String[] {"SPEC_SCP_ID"},
                "SPEC_GRP_ID", true));
        column9.setVisible(0);
        com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
        // Spec id; its listener rejects a spec that is not in the row's scope.
        column10.setModel("TFR_SPCT.SPEC_ID");
        column10.addColumnChangeListener(
                new DataSetSpecIdColumnChangeListener());
        column10.setVisible(0);
        com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
        // The spec's code, number and name all come from specSet by SPEC_ID; SPEC_NUM is also the
        // expanded key of the tree view.
        column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"},
                "SPEC_CODE", true));
        column11.setModel("SPEC.SPEC_CODE");
        column11.setVisible(0);
        com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
        column12.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"},
                "SPEC_NUM", true));
        column12.setModel("SPEC.SPEC_NUM");
        column12.setVisible(0);
        com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
        column13.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.specSet, new String[] {"SPEC_ID"},
                new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"},
                "SPEC_NAME", true));
        column13.setModel("SPEC.SPEC_NAME");
        column13.setHeaderForeground(java.awt.SystemColor.activeCaption);
        com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
        // Its change listener totals BEST_RTO over rows that share group, scope, category and
        // gender.
        column14.setModel("TFR_SPCT.BEST_RTO");
        column14.addColumnChangeListener(
                new DataSetBestRtoColumnChangeListener());
        com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
        column15.setModel("TFR_SPCT.MAX_RTO");
        com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
        column16.setModel("TFR_SPCT.MIN_RTO");
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] {
                                column1, column2, column3, column4, column5,
                                column6, column7, column8, column9, column10,
                                column11, column12, column13, column14, column15,
                                column16});
        // On insert, puts "*" into PROD_CAT_ID and GENDER when those dimensions are off.
        this.dataSet.addEditListener(new DataSetEditListener());

        setTitle(DataModel.getDefault().getCaption("TFR_SPCT"));
        this.mainToolBar.addSeparator();
        this.spreadCheckBox = new JCheckBox();
        this.spreadCheckBox.setText(
                DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Switches between flat and tree view; see SpreadedCheckActionListener.
        this.spreadCheckBox.addActionListener(this.new SpreadedCheckActionListener());
        this.spreadCheckBox.setSelected(false);
        this.mainToolBar.add(spreadCheckBox);
        // Preferred size is in row-height units: with 20-pixel rows it is 600 by 300 pixels.
        this.listTablePane.setPreferredSize(new java.awt.Dimension(
                this.listTable.getRowHeight() * 30,
                this.listTable.getRowHeight() * 15));

        titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                                              TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] {0, 5};
        // Columns 0, 3 and 6 are 5-pixel spacers, with labels in columns 1 and 4 and fields in 2
        // and 5; row 1 is a 5-pixel spacer.
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        titlePanel.setLayout(gridBagLayout);
        tfrNumLabel = new JLabel();
        tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        tfrNumField = new JTextField();
        tfrNumField.setColumns(10);
        tfrNumField.setEditable(false);
        // A double-click opens this fair in SalesFairFrame.
        tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
        titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        tfrNameField = new JTextField();
        tfrNameField.setEditable(false);
        // Only the name field takes extra width (weightx 1.0).
        titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

    }

    // Factors are ';'-separated; "PROD_CAT_ID@<length>{<caption>}" limits the
    // category id length and optionally sets the column caption.
    private void applyFactors() {
        // When the parameter is null or empty, nothing is added here.
        if (this.specPercentageFactors != null &&
            this.specPercentageFactors.length() > 0) {
            String[] factors = specPercentageFactors.split(";");
            for (String string : factors) {
                factorList.add(string);
            }
        }
        String prodCatIdFactor = null;
        // Example: "GENDER;PROD_CAT_ID@4{Line}" sets prodCatIdLength to 4, captions the id column
        // "LineID" and the name column "Line", and makes GENDER_DESC visible.
        for (String prodCatIdFactor1 : factorList) {
            if (prodCatIdFactor1.startsWith("PROD_CAT_ID@")) {
                // The length ends at '{' when a caption is present and at the end of the text
                // otherwise; a non-numeric length makes parseInt throw NumberFormatException.
                int end = (prodCatIdFactor1.contains("{") &&
                           prodCatIdFactor1.contains("}")) ?
                          prodCatIdFactor1.indexOf("{") :
                          prodCatIdFactor1.length();
                this.prodCatIdLength = Integer.parseInt(
                        prodCatIdFactor1.substring(
                                prodCatIdFactor1.indexOf("@") + 1, end));
                prodCatIdFactor = prodCatIdFactor1;
                if (prodCatIdFactor.contains("{") &&
                    prodCatIdFactor.endsWith("}")) {
                    prodCatIdFactor = prodCatIdFactor.substring(
                            prodCatIdFactor.indexOf("{") + 1,
                            prodCatIdFactor.length() - 1);
                }
                // A caption written as $KEY$ is replaced by the data model caption for KEY.
                if (prodCatIdFactor.startsWith("$") &&
                    prodCatIdFactor.endsWith("$")) {
                    prodCatIdFactor = DataModel.getDefault().getCaption(
                            prodCatIdFactor.substring(1,
                                                      prodCatIdFactor.length() -
                                                      1));
                }
                // With several PROD_CAT_ID@ factors, the last one decides the length and the
                // caption.
                this.prodCatIdCaptioned = true;
            } else if (prodCatIdFactor1.equals("PROD_CAT_ID")) {
                this.hasProdCatIdOption = true;
            }
        }
        // Either form turns the category columns on; a plain PROD_CAT_ID keeps the default
        // captions.
        this.prodCatEnabled = hasProdCatIdOption || prodCatIdCaptioned;
        if (prodCatIdCaptioned) {
            this.dataSet.getColumn("PROD_CAT_ID").setCaption(prodCatIdFactor +
                    "ID");
            this.dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatIdFactor);
        }
        this.dataSet.getColumn("PROD_CAT_ID").setVisible(prodCatEnabled ?
                1 :
                0);
        this.dataSet.getColumn("PROD_CAT_NAME").setVisible(prodCatEnabled ?
                1 :
                0);

        dataSet.getColumn("GENDER_DESC").setVisible(factorList.contains("GENDER") ?
                1 : 0);
        listTable.setDataSet(null);
        listTable.setDataSet(dataSet);
    }

    @Override
    protected void validateData(ReadWriteRow variables,
                                ReadRow menuRow) throws Exception {
        // Each missing key names the visible column in its error: SPCT_PGP_NAME, PROD_CAT_ID,
        // GENDER_DESC or SPEC_NAME. When category or gender is off, the "*" set by the edit
        // listener fills the value.
        if (variables.isNull("SPCT_PGP_NUM"))
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    variables.getColumn("SPCT_PGP_NAME"),
                    this.listTable);
        if (variables.isNull("PROD_CAT_ID"))
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    variables.getColumn("PROD_CAT_ID"),
                    this.listTable);
        if (variables.isNull("GENDER"))
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    variables.getColumn("GENDER_DESC"),
                    this.listTable);
        if (variables.isNull("SPEC_ID"))
            throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
                    variables.getColumn("SPEC_NAME"),
                    this.listTable);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // The result is that flag is true when the fair is not closed and either is unchecked or
        // has TFR_SPCT in the parameter. Example: for a checked, open fair, "TFR_SPCT" gives true
        // and a list without it gives false; a closed fair always gives false.
        boolean flag = false;
        String[] paramArray = updatableDataParam.split(";");
        ArrayList paramList = new ArrayList();
        for (String param : paramArray) {
            paramList.add(param);
        }
        if (paramList != null && paramList.contains("TFR_SPCT")) {
            if (this.checked) {
                flag = (this.checked && !this.closed &&
                        paramList.contains("TFR_SPCT"));
            } else {
                flag = (!this.checked && !this.closed);
            }
        } else {
            flag = (!this.checked && !this.closed);
        }

        VariantHolder functionVH = new VariantHolder();
        // Viewing needs only SALES_FAIR_VIEW, while insert, modify and delete all need flag plus
        // SALES_FAIR_MODIFY; both validate calls write into the same holder.
        this.canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW",
                                                Global.UNKNOWN_ID,
                                                functionVH);
        this.canInsert = flag && SysUserPaHelper.validate(
                null, "SALES_FAIR_MODIFY", Global.UNKNOWN_ID, functionVH);
        this.canModify = this.canInsert;
        this.canDelete = this.canInsert;
    }

    @Override
    protected boolean beforeRefresh() {
        // For each dimension that is off, the matching filter leaf is set to "*", the same value
        // the edit listener stores in new rows; this method never blocks the refresh.
        if (!this.prodCatEnabled) {
            for (Object object : this.filterTree.getNodes()) {
                if (object instanceof ConditionLeafNode) {
                    ConditionLeafNode leafNode = (ConditionLeafNode) object;
                    if (leafNode.name.equals("PROD_CAT_ID"))
                        leafNode.setString("*");
                }
            }
        }
        if (!this.factorList.contains("GENDER")) {
            for (Object object : this.filterTree.getNodes()) {
                if (object instanceof ConditionLeafNode) {
                    ConditionLeafNode leafNode = (ConditionLeafNode) object;
                    if (leafNode.name.equals("GENDER"))
                        leafNode.setString("*");
                }
            }
            return true;
        } else
            return true;

    }

    @Override
    protected Object prepareData() throws Exception {
        // The same five columns serve as key and as unique columns, and they match the tree view's
        // key levels.
        this.keyColumns = new String[] {"SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
                "SPEC_SCP_ID", "SPEC_ID"};
        this.uniqueColumns = new String[] {"SPCT_PGP_NUM", "PROD_CAT_ID", "GENDER",
                "SPEC_SCP_ID", "SPEC_ID"};
        this.refreshWhenOpened = true;

        // Read here and parsed later by applyFactors, from prepared.
        this.specPercentageFactors = SysParameterHelper.getValue(
                "TRADE_FAIR_SPEC_PERCENTAGE_FACTORS");
        RecordSet genderRecordSet = SysCodeHelper.getRecordSet("GENDER");
        RecordSet productCategoryRecordSet = ProductCategoryHelper.
                                             getRecordSet();
        RecordSet specScopeRecordSet = SpecScopeHelper.getRecordSet();
        RecordSet specRecordSet = SpecHelper.getRecordSet();

        VariantHolder resultVariantHolder = new VariantHolder();
        resultVariantHolder.value = new TransientRecordSet();
        VariantHolder messageVariantHolder = new VariantHolder();
        // Each remote call returns false on failure and leaves the error text in the message
        // holder, which is thrown as a RemoteException.
        if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).
                newStub(SalesFair.class).listParticipantGroup(this.
                fairNumber, null, resultVariantHolder, messageVariantHolder)) {
            throw new RemoteException((String) messageVariantHolder.value);
        }
        RecordSet participantGroupRecordSet
                = (RecordSet) resultVariantHolder.value;
        ArrayList<Variant> expandedKeyValues = SpecHelper.getSpecValues();
        HashMap<Variant, String> expandedKeyCaptions = SpecHelper.
                getSpecCaptions();
        Variant defaultSpecNumberVariant = SpecHelper.getDefaultSpecNumber();

        // Order matters: prepared reads these back by index 0 to 7.
        return new Object[] {genderRecordSet, productCategoryRecordSet,
                             specScopeRecordSet, specRecordSet,
                             participantGroupRecordSet, expandedKeyValues,
                             expandedKeyCaptions, defaultSpecNumberVariant};
    }

    @Override
    protected void prepared(Object result) throws Exception {
        Object[] resultArray = (Object[]) result;

        // The pick-list sets are loaded before the table and tree are configured.
        DataSetHelper.loadFromRecordSet(this.genderSet,
                                        (RecordSet) resultArray[0]);
        DataSetHelper.loadFromRecordSet(this.productCategorySet,
                                        (RecordSet) resultArray[1]);
        DataSetHelper.loadFromRecordSet(this.specScopeSet,
                                        (RecordSet) resultArray[2]);
        DataSetHelper.loadFromRecordSet(this.specSet,
                                        (RecordSet) resultArray[3]);

        RecordSet participantGroupRecordSet = (RecordSet) resultArray[4];

        // Participant groups are copied row by row instead of being loaded whole, and only records
        // whose PGP_TYPE equals "SP" are kept. Example: records typed SP, other, SP give a two-row
        // pick list.
        DataSetHelper.loadMetaFromRecordFormat(
                this.participantGroupSet, participantGroupRecordSet.getFormat());
        this.participantGroupSet.open();
        Record participantGroupRecord = null;

        for (int index = 0; index < participantGroupRecordSet.recordCount();
             index++) {
            if (participantGroupRecordSet.getRecord(index).getField("PGP_TYPE").
                getString().equals("SP")) {
                this.participantGroupSet.insertRow(false);
                participantGroupRecord = participantGroupRecordSet.getRecord(
                        index);
                DataSetHelper.loadRowFromRecord(this.participantGroupSet,
                                                participantGroupRecord);
                this.participantGroupSet.post();
            }
        }

        // Header line mode, fixed line count and group map come from SpecHelper, and SPEC_GRP_ID
        // is the column the headers are grouped by.
        this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.listTable.setHeaderFixedLineCount(SpecHelper.
                                               getSpecHeaderFixedLineCount());
        this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The tree's levels follow the five key columns with SPEC_NUM last; the three ratio
        // columns are its editable values.
        this.treeDataSet.setKeyColumns(new String[] {
                                       "SPCT_PGP_NUM:=SPCT_PGP_NAME",
                                       "PROD_CAT_ID:*=PROD_CAT_NAME",
                                       "GENDER:#=GENDER_DESC",
                                       "SPEC_SCP_ID:#=SPEC_GRP_ID;SPEC_SCP_NAME",
                                       "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"});
        this.treeDataSet.setValueColumns(new String[] {
                "BEST_RTO=#", "MAX_RTO=#", "MIN_RTO=#"});
        this.treeDataSet.setEnabledValueColumns(new String[] {
                "BEST_RTO", "MAX_RTO", "MIN_RTO"});
        // The expanded-key values, captions and default come from prepareData's indexes 5 to 7.
        this.treeDataSet.setExpandedKeyValues(
                (ArrayList<Variant>) resultArray[5]);
        this.treeDataSet.setExpandedKeyCaptions(
                (HashMap<Variant, String>) resultArray[6]);
        this.treeDataSet.setExpandedKeyName("SPEC_NUM");
        this.treeDataSet.setDefaultExpandedKeyValue( (Variant) resultArray[7]);

        // Needs specPercentageFactors, which prepareData has read.
        applyFactors();
    }

    @Override
    protected Object listEntity(Object requestData) throws Exception {
        // The holder starts as an empty TransientRecordSet and is returned as listSpecPercentage
        // fills it for this fair; requestData is passed through unchanged.
        VariantHolder resultVariantHolder = new VariantHolder();
        resultVariantHolder.value = new TransientRecordSet();
        VariantHolder messageVariantHolder = new VariantHolder();

        if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).
              newStub(SalesFair.class).listSpecPercentage(this.fairNumber,
                requestData, resultVariantHolder, messageVariantHolder)) {
            throw new RemoteException((String) messageVariantHolder.value);
        }
        return resultVariantHolder.value;
    }

    @Override
    protected boolean isEntityFlushable() {
        return true;
    }

    @Override
    protected boolean beforeSave() {
        try {
            // Blocks the save while the last BEST_RTO check found a total above 1. The message
            // matches the listener's and is rethrown unchecked, because this override declares no
            // checked exceptions.
            if (this.bestRtoOverflow) {
                throw new Exception(MessageFormat.format(DataModel.
                        getDefault().
                        getSentence("MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
                        DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO") +
                        DataModel.getDefault().getCaption("SUM"), BigDecimal.ONE));
            }
        } catch (Exception e) {
            throw new RuntimeException(ExceptionFormat.format(e));
        }
        return true;
    }

    @Override
    protected Object flushEntity(Object requestData) throws Exception {
        // Unlike listEntity, the result holder is not pre-filled; whatever flushSpecPercentage
        // puts there is returned.
        VariantHolder resultVariantHolder = new VariantHolder();
        VariantHolder messageVariantHolder = new VariantHolder();
        if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).
              newStub(SalesFair.class).flushSpecPercentage(this.fairNumber,
                requestData, resultVariantHolder, messageVariantHolder)) {
            throw new RemoteException((String) messageVariantHolder.value);
        }
        return resultVariantHolder.value;
    }

    public void bindParent(ArrayList<JInternalFrame> parentFrames,
                           StorageDataSet masterDataSet) {
        // Reads the master set's current row, so the caller must position it on the fair to open.
        this.fairNumber = masterDataSet.getString("TFR_NUM");
        this.tfrNumField.setText(this.fairNumber);
        this.tfrNameField.setText(masterDataSet.getString("TFR_NAME"));
        this.checked = BoolStr.getBoolean(masterDataSet.getString("CHECKED"));
        this.closed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
        // Joins the shared list before showing; the close listener removes the frame again.
        parentFrames.add(this);
        this.parentFrames = parentFrames;
        // The frame is added to the workbench desktop and shown only after the header fields and
        // flags are set.
        Workbench.workArea.add(this);
        show();
    }

    public void showByNumber(String number) {
        // "@" stands for the fair number stored in DEFAULT_SALES_FAIR_NUMBER.
        if (number.equals("@"))
            this.fairNumber = SysParameterHelper.getValue(
                    "DEFAULT_SALES_FAIR_NUMBER");
        else
            this.fairNumber = number;

        VariantHolder fairRecordSet = new VariantHolder();
        fairRecordSet.value = new TransientRecordSet();
        VariantHolder messageVariantHolder = new VariantHolder();

        SalesFair fair
                = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).
                newStub(SalesFair.class);

        // Any failure, including a failed lookup, is shown as an error, and the frame is then not
        // shown.
        try {
            if (!fair.get(this.fairNumber, fairRecordSet,	messageVariantHolder)) {
                throw new Exception((String) messageVariantHolder.value);
            }

            // Only the first record of the result is read.
            RecordSet resultRecordSet = (RecordSet) fairRecordSet.value;
            this.checked = BoolStr.getBoolean(resultRecordSet.getRecord(0).getField("CHECKED").getString());
            this.closed = BoolStr.getBoolean(resultRecordSet.getRecord(0).getField("CLOSED").getString());
            this.tfrNumField.setText(resultRecordSet.getRecord(0).getField("TFR_NUM").getString());
            this.tfrNameField.setText(resultRecordSet.getRecord(0).getField("TFR_NAME").getString());

            // Unlike bindParent, no parentFrames list is joined here.
            Workbench.workArea.add(this);
            show();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }

    }

    private class DataSetProdCatIdColumnCustomEditListener
            implements ColumnCustomEditListener {

        /**
         * Opens the category picker with this frame as owner; a cancelled pick returns null, and
         * the first picked record is kept in selectedProductCategory for the change listener.
         */
        @Override
        public Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
                                  com.borland.dx.dataset.Column column) {
            RecordSet rs;
            if ((rs = new ProductCategoryFrame()
                 .select(SalesFairSpecPercentageFrame.this, true, false)) != null) {
                selectedProductCategory = rs.getRecord(0);
                com.borland.dx.dataset.Variant resultVariant
                        = new com.borland.dx.dataset.Variant(
                                com.borland.dx.dataset.Variant.STRING);
                // In captioned mode the stored id is the first prodCatIdLength characters of the
                // picked category's id (a shorter id whole).
                resultVariant.setString(prodCatIdCaptioned ?
                                        rs.getRecord(0).getField("PROD_CAT_ID").
                                        getString().substring(0, Math.min(prodCatIdLength,
                                        rs.getRecord(0).getField("PROD_CAT_ID").getString().length())) :
                                        rs.getRecord(0).getField("PROD_CAT_ID").
                                        getString());
                // Example: a length of 4 turns a picked "ABCDEF" into "ABCD", while "AB" stays
                // "AB".
                return resultVariant;
            } else
                return null;
        }
    }

    private class DataSetProdCatIdColumnChangeListener
            extends com.borland.dx.dataset.ColumnChangeAdapter {

        @Override
        public void validate(com.borland.dx.dataset.DataSet dataSet,
                             com.borland.dx.dataset.Column column,
                             com.borland.dx.dataset.Variant variant) throws
                Exception, com.borland.dx.dataset.DataSetException {
            // Empty or "*" clears only the name; "*" is the placeholder used when categories are
            // off.
            if (variant.getString().toString().length() == 0 ||
                variant.getString().equals("*")) {
                dataSet.setAssignedNull("PROD_CAT_NAME");
            } else {
                // Reuses the picked record when its id equals the value, and otherwise looks the
                // value up. Example: in captioned mode with length 4 the picked record holds
                // "ABCDEF" but the value is "ABCD", so category "ABCD" is fetched.
                if (selectedProductCategory == null ||
                    !selectedProductCategory.getField("PROD_CAT_ID").getString().equals(
                                                      variant.getString()))
                    selectedProductCategory = ProductCategoryHelper.
                                              get(variant.getString());
                // Writes the record's id and name back into the row being edited.
                dataSet.setString("PROD_CAT_ID",
                                  selectedProductCategory.getField("PROD_CAT_ID").getString());
                dataSet.setString("PROD_CAT_NAME",
                                  selectedProductCategory.getField("PROD_CAT_NAME").getString());
                // Cleared after use, so the next change starts from a fresh pick or lookup.
                selectedProductCategory = null;
            }
        }
    }

    private class DataSetSpecScpIdColumnChangeListener
            extends com.borland.dx.dataset.ColumnChangeAdapter {

        @Override
        public void validate(com.borland.dx.dataset.DataSet dataSet,
                             com.borland.dx.dataset.Column column,
                             com.borland.dx.dataset.Variant variant) throws
                Exception, com.borland.dx.dataset.DataSetException {
            // An empty scope clears its name and group. Otherwise, when the row already has a
            // spec, that spec must appear in the scope's detail records, or the change fails with
            // a message naming both.
            if (variant.getString().length() == 0) {
                dataSet.setAssignedNull("SPEC_SCP_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
            } else if (!dataSet.isNull("SPEC_ID") &&
                       SpecScopeHelper.getDetailRecordSetByGroupId(variant.
                    getString()).locate(0, "SPEC_ID", dataSet.getBigDecimal(
                            "SPEC_ID"), 0) < 0) {
                throw new Exception(MessageFormat.format(resources.getString(
                        "MSG_SPEC_NOT_FOUND_IN_SCOPE"),
                                                         SpecScopeHelper.
                                                         getByScopeId(variant.
                        getString()).getField("SPEC_SCP_NAME").getString(),
                                                         SpecHelper.
                                                         getBySpecId(dataSet.
                        getBigDecimal("SPEC_ID")).getField(
                                "SPEC_NAME").getString()));
            }
        }

    }

    private class DataSetSpecIdColumnChangeListener
            extends com.borland.dx.dataset.ColumnChangeAdapter {
        @Override
        public void validate(com.borland.dx.dataset.DataSet dataSet,
                             com.borland.dx.dataset.Column column,
                             com.borland.dx.dataset.Variant variant) throws
                Exception, com.borland.dx.dataset.DataSetException {
            // A null spec clears SPEC_NUM; otherwise the spec must be in the row's current
            // SPEC_SCP_ID scope.
            if (variant.isNull())
                dataSet.setAssignedNull("SPEC_NUM");
            else if (SpecScopeHelper.getDetailRecordSetByGroupId(dataSet.
                    getString("SPEC_SCP_ID")).locate(0, "SPEC_ID",
                        variant.getBigDecimal(),
                        0) < 0) {
                // In tree view the pending row edit is cancelled before the error is raised.
                if (spreadCheckBox.isSelected())
                    dataSet.cancel();
                throw new Exception(MessageFormat.format(resources.getString(
                        "MSG_SPEC_NOT_FOUND_IN_SCOPE"),
                                                         dataSet.getString("SPEC_SCP_NAME"),
                                                         SpecHelper.
                                                         getBySpecId(variant.
                        getBigDecimal()).getField("SPEC_NAME").getString()));
            }
        }
    }

    private class DataSetBestRtoColumnChangeListener
            extends com.borland.dx.dataset.ColumnChangeAdapter {
        @Override
        public void changed(com.borland.dx.dataset.DataSet dataSet,
                            com.borland.dx.dataset.Column column,
                            com.borland.dx.dataset.Variant variant) {
            // A null value skips the check and leaves bestRtoOverflow as it was.
            if (!variant.isNull()) {
                bestRtoOverflow = false;
                String sptPgbNum = dataSet.getString("SPCT_PGP_NUM");
                String specScpId = dataSet.getString("SPEC_SCP_ID");
                String prodCatId = dataSet.getString("PROD_CAT_ID");
                String gender = dataSet.getString("GENDER");
                // Sums BEST_RTO over rows that match the edited row's SPCT_PGP_NUM, SPEC_SCP_ID,
                // PROD_CAT_ID and GENDER. Example: matching rows of 0.5, 0.3 and 0.4 give 0.8 and
                // then 1.2, so the third row raises the error; 0.5 and 0.5 total exactly 1 and
                // pass.
                BigDecimal rtoSum = BigDecimal.ZERO;
                int rowCount = dataSet.rowCount();
                int currentRow = dataSet.getRow();
                for (int i = 0; i < rowCount; i++) {
                    // This moves the data set cursor to each row in turn, so the current row
                    // changes while the sum is taken; the loop puts it back afterwards.
                    dataSet.goToRow(i);
                    if (dataSet.getString("SPCT_PGP_NUM").equals(sptPgbNum) &&
                        dataSet.getString("SPEC_SCP_ID").equals(specScpId) &&
                        dataSet.getString("PROD_CAT_ID").equals(prodCatId) &&
                        dataSet.getString("GENDER").equals(gender)) {
                        if (!dataSet.isNull("BEST_RTO"))
                            rtoSum = rtoSum.add(dataSet.getBigDecimal("BEST_RTO"));
                        // At the first total above 1 the flag is set, one error dialog is shown
                        // and the scan stops; null values add nothing to the total.
                        if (rtoSum.compareTo(BigDecimal.ONE) > 0 || bestRtoOverflow) {
                            bestRtoOverflow = true;
                            JOptionPane.showMessageDialog(
                                    SalesFairSpecPercentageFrame.this,
                                    MessageFormat.format(DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_EQUAL_TO_VALUE2"),
                                    DataModel.getDefault().getCaption("TFR_SPCT.BEST_RTO")+
                                        DataModel.getDefault().getCaption("SUM"),
                                        BigDecimal.ONE),
                                    getTitle(),
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                            break;
                        } else {
                            bestRtoOverflow = false;
                        }
                    }

                }
                dataSet.goToRow(currentRow);
            }
        }
    }

    private class DataSetEditListener extends com.borland.dx.dataset.EditAdapter {
        /**
         * New rows get "*" for each dimension that is off, so the required checks in validateData
         * and the key columns have a value.
         */
        public void inserted(com.borland.dx.dataset.DataSet dataSet) {
            if(!prodCatEnabled)
                dataSet.setString("PROD_CAT_ID", "*");
            if(!factorList.contains("GENDER"))
                dataSet.setString("GENDER", "*");
        }
        }

        private class SpreadedCheckActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // Posts any pending edit before switching. On failure the check box is flipped
                // back and the error goes to the registered DataSetException listeners, or is
                // rethrown when there are none.
                try {
                    listTable.getDataSet().post();
                } catch (com.borland.dx.dataset.DataSetException dataSetException) {
                    spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                    if (com.borland.dx.dataset.DataSetException.
                        getExceptionListeners() != null)
                        com.borland.dx.dataset.DataSetException.
                                getExceptionListeners().
                                dispatch(new com.borland.dx.dataset.ExceptionEvent(
                                        dataSet,
                                        listTable,
                                        dataSetException));

                    else
                        throw dataSetException;

                }
                // When selected, the tree wraps dataSet and is also stored in the inherited
                // tdDataSet; when cleared, the flat set is shown again and tdDataSet is reset to
                // null. After a dispatched failure this runs with the restored check box state.
                if (spreadCheckBox.isSelected()) {
                    treeDataSet.setDataSet(dataSet);
                    tdDataSet = treeDataSet;
                    listTable.setDataSet(treeDataSet);

                } else {
                    tdDataSet = null;
                    listTable.setDataSet(dataSet);
                }
                // Moves to the current row of the newly bound set before the status is refreshed.
                listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
                showStatus();
            }
        }

        private class TfrNumFieldMouseListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click with a non-blank number opens that fair in a new SalesFairFrame,
                // owned by this frame.
                if (e.getClickCount() >= 2) {
                    if (tfrNumField.getText().trim().length() != 0) {
                        new SalesFairFrame().showByKey(
                                SalesFairSpecPercentageFrame. this,
                                tfrNumField.getText().trim());
                    }
                }
            }
        }


}
